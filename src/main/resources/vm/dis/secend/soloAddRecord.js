var page = {
	ssId: '$!{ssId}', templateId: '$!{templateId}',
	canFindHistory: '$!{canFindHistory}', exportWay: '$!{exportWay}', addNewAble: '$!{addNewAble}', deleteAbled: '$!{deleteAbled}',
	storeFiledList: [#foreach($f in $storeFiledList)'$!f'#if($foreach.hasNext), #end#end],
	businessKey: [#foreach($k in $businessKey)'$!k'#if($foreach.hasNext), #end#end],
	columnList: [#foreach($c in $columnList)$c#if($foreach.hasNext),
	#end#end],
	colConditionList: #jsList($colConditionList),
	uploadWin: #if("$!uploadWin" != "")$uploadWin#{else}null#end,
	uploadWinLog: #if("$!uploadWinLog" != "")$uploadWinLog#{else}null#end,
	byteverify: #if("$!byteverify" != "")$byteverify#{else}null#end
};
