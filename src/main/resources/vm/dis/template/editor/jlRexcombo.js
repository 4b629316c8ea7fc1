{xtype:'jlRexcombo'#parse("/vm/dis/template/editor/common.vm"),
rendererMap:#if("$!rendererMap" != "")$rendererMap#{else}null#end,
columnItemComBox:[#foreach($i in $columnItemComBox)[#if("$!i.key" != "")'$i.key'#{else}null#end, '$!i.value'#if("$!i.v1$!i.v2$!i.v3" != ""), '$!i.v1', '$!i.v2', '$!i.v3'#end]#if($foreach.hasNext),#end#end]}
