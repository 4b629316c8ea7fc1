var page = {
	ssId: '$!{ssId}', userId: '$!{userId}', instId: '$!{instId}', instName: '$!{instName}',
	conditionMap: {#foreach($e in $conditionMap.entrySet())'$!e.key': '$!e.value'#if($foreach.hasNext), #end#end}
};
