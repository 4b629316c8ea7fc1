var page = {
	ssId: '$!{ssId}', title: '$!{title}', url: '$!{url}', ttIdDate: '$!{ttIdDate}',
	params: {ttId: '$!params.ttId', dataDate: '$!params.dataDate'},
	fields: [#foreach($s in $fields)'$!s'#if($foreach.hasNext), #end#end],
	columns: [#foreach($c in $columns)$c#if($foreach.hasNext),
	#end#end],
	tasks: #jsList($tasks)
};
