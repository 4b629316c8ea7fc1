var page = {
	ssId: '$!{ssId}', flowId: '$!{flowId}', stepId: '$!{stepId}', actionId: '$!{actionId}',
	tableName: '$!{tableName}', ttName: '$!{ttName}', templateId: '$!{templateId}', ttId: '$!{ttId}', templateName: '$!{templateName}',
	bankId: '$!{bankId}', bankName: '$!{bankName}', dataDate: '$!{dataDate}', initInstId: '$!{initInstId}',
	funButton: #if($funButton)true#{else}false#end, lookUpAble: #if($lookUpAble)true#{else}false#end, unlock: #if($unlock)true#{else}false#end,
	ifHide: #if($ifHide)true#{else}false#end, backByOne: #if($backByOne)true#{else}false#end,
	extraOuterVerify: '$!{extraOuterVerify}', alertConfig: '$!{alertConfig}', backFlag: '$!{backFlag}', flowStatusQueryFlag: '$!{flowStatusQueryFlag}',
	reExtract: {itemId: 'reExtract'$!{reExtract}},
	batchVerify: {itemId: 'batchVerify'$!{batchVerify}},
	organList: #if("$!organList" != "")$organList#{else}null#end,
	verifyStatus: #if("$!verifyStatus" != "")$verifyStatus#{else}null#end,
	flowStatusQueryList: #if("$!flowStatusQueryList" != "")$flowStatusQueryList#{else}null#end,
	hideItems: [#foreach($h in $hideItems)'$!h'#if($foreach.hasNext),#end#end],
	ttDataList: #jsList($ttDataList),
	actionList: [#foreach($a in $actionList){actionId: '$!a.actionId', actionName: '$!a.actionName', flowId: '$!a.flowId', actionIcon: '$!a.actionIcon', needMemo: '$!a.needMemo'}#if($foreach.hasNext),
	#end#end],
	onlineLogWindow: #if("$!onlineLogWindow" != "")$onlineLogWindow#{else}null#end
};
