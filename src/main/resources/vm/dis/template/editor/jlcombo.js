{xtype:'jlcombo'#parse("/vm/dis/template/editor/common.vm"), atPreParam:'$!{atPreParam}',
glMapData:#if("$!glMapData" != "")$glMapData#{else}null#end,
dictParMap:#if("$!dictParMap" != "")$dictParMap#{else}null#end,
fldTyMap:#if("$!fldTyMap" != "")$fldTyMap#{else}null#end,
rendererMap:#if("$!rendererMap" != "")$rendererMap#{else}null#end,
columnItemComBox:[#foreach($i in $columnItemComBox)[#if("$!i.key" != "")'$i.key'#{else}null#end, '$!i.value'#if("$!i.v1$!i.v2$!i.v3" != ""), '$!i.v1', '$!i.v2', '$!i.v3'#end]#if($foreach.hasNext),#end#end]}
