var page = {
	ssId: '$!{ssId}', reportName: '$!{reportName}',
	params: {ttId: '$!params.ttId', dataDate: '$!params.dataDate', reportId: '$!params.reportId'},
	verifyStatus: #jsMaps($verifyStatus)
};
