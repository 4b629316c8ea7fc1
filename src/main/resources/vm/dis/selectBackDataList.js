var page = {
	ssId: '$!{ssId}', templateId: '$!{templateId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}', taskTemplateId: '$!{taskTemplateId}',
	flowId: '$!{flowId}', stepId: '$!{stepId}', actionId: '$!{actionId}', showUnlock: #if($showUnlock)true#{else}false#end,
	paramsMap: #jsMap($paramsMap),
	storeFiledList: [#foreach($s in $storeFiledList)'$!s'#if($foreach.hasNext), #end#end],
	pkList: [#foreach($s in $pkList)'$!s'#if($foreach.hasNext), #end#end],
	businessKey: [#foreach($s in $businessKey)'$!s'#if($foreach.hasNext), #end#end],
	columnList: [#foreach($c in $columnList){columns: $c.columns}#if($foreach.hasNext),
	#end#end],
	columnList2: #jsList($columnList2)
};
