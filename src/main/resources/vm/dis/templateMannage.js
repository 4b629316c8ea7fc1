var page = {
	ssId: '$!{ssId}', ownerBank: '$!{ownerBank}', ownerBankName: '$!{ownerBankName}',
	reExtract: {itemId: 'reExtract'$!{reExtract}},
	sigleTableInput: {itemId: 'sigleTableInput'$!{sigleTableInput}},
	disInputTypes: #jsList($disInputTypes),
	disInputTypeMap: #jsMaps($disInputTypeMap),
	initValueList: #jsList($initValueList),
	initValueMap: #jsMaps($initValueMap),
	valiList: #jsList($valiList),
	dicMap: #jsMap($dicMap),
	queryRequiredList: #jsList($queryRequiredList),
	queryRequiredMap: #jsMaps($queryRequiredMap),
	freqs: #jsList($freqs),
	freqsMap: #jsMap($freqsMap),
	depts: #jsList($depts)
};
