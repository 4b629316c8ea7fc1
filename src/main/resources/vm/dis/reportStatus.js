var page = {
	ssId: '$!{ssId}', reportName: '$!{reportName}',
	params: {ttId: '$!params.ttId', dataDate: '$!params.dataDate', reportId: '$!params.reportId'},
	verifyStatus: {#foreach($e in $verifyStatus.entrySet())'$!e.key': {#foreach($v in $e.value.entrySet())'$!v.key': '$!v.value'#if($foreach.hasNext), #end#end}#if($foreach.hasNext),
	#end#end}
};
