{url:'$!{url}', autoLoad:#if($autoLoad)true#{else}false#end, pageSize:#if("$!pageSize" != "")$pageSize#{else}null#end,
fields:[#foreach($f in $fields)'$!f'#if($foreach.hasNext),#end#end],
params:{#foreach($e in $params.entrySet())'$!e.key':'$!e.value'#if($foreach.hasNext),#end#end}}
