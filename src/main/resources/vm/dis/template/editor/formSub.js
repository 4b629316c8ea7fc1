{xtype:'formSub'#parse("/vm/dis/template/editor/common.vm"), itemGroup:'$!{itemGroup}',
columnJsMap:[#foreach($g in $columnJsMap.entrySet()){itemGroup:'$!g.key', items:[#foreach($f in $g.value)$f#if($foreach.hasNext),#end#end]}#if($foreach.hasNext),#end#end]}
