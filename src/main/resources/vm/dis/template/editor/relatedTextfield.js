{xtype:'relatedTextfield'#parse("/vm/dis/template/editor/common.vm"), valueField:'$!{valueField}',
keyFields:[#foreach($k in $keyFields)'$!k'#if($foreach.hasNext),#end#end],
relatedMap:{#foreach($e in $relatedMap.entrySet())'$!e.key':'$!e.value'#if($foreach.hasNext),#end#end}}
