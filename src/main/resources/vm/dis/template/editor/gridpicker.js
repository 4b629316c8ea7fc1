{xtype:'gridpicker'#parse("/vm/dis/template/editor/common.vm"), paging:#if($paging)true#{else}false#end,
columns:[#foreach($c in $columns)$c#if($foreach.hasNext),#end#end],
store:#if("$!store" != "")$store#{else}null#end}
