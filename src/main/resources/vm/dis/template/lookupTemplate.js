var page = {
	templateId: '$!{templateId}', instId: '$!{instId}', dataDate: '$!{dataDate}', dataKey: '$!{dataKey}', closable: '$!{closable}',
	fillingInstructions: {itemId: 'fillingInstructions'$!{fillingInstructions}},
	bKeys: [#foreach($k in $bKeys)'$!k.columnId'#if($foreach.hasNext), #end#end],
	columnDataDesc: #if("$!columnDataDesc" != "")$columnDataDesc#{else}null#end,
	columnJsMap: [#foreach($g in $columnJsMap.entrySet()){itemGroup: '$!g.key', items: [#foreach($f in $g.value)$f#if($foreach.hasNext),
	#end#end]}#if($foreach.hasNext),
	#end#end]
};
