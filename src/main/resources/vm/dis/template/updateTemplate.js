var page = {
	title: '$!{title}', ssId: '$!{ssId}', templateId: '$!{templateId}', instId: '$!{instId}', dataDate: '$!{dataDate}', dataKey: '$!{dataKey}',
	saveUpdateUrl: '$!{saveUpdateUrl}', saveUpdateUrl2: '$!{saveUpdateUrl2}',
	closable: '$!{closable}', jsCheckFlag: '$!{jsCheckFlag}', allowCheck: '$!{allowCheck}',
	fillingInstructions: {itemId: 'fillingInstructions'$!{fillingInstructions}},
	bKeys: [#foreach($k in $bKeys)'$!k.columnId'#if($foreach.hasNext), #end#end],
	columnDataDesc: #if("$!columnDataDesc" != "")$columnDataDesc#{else}null#end,
	dataParam: #jsMap($dataParam),
	columnJsMap: [#foreach($g in $columnJsMap.entrySet()){itemGroup: '$!g.key', items: [#foreach($f in $g.value)$f#if($foreach.hasNext),
	#end#end]}#if($foreach.hasNext),
	#end#end],
	exValid: function (form) {
$!{exValid}
	},
	exListener: function (form) {
$!{exListener}
	}
};
