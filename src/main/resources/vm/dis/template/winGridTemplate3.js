({title:'$!{title}',
fields:[#foreach($f in $fields)'$!f'#if($foreach.hasNext),#end#end],
columns:[#foreach($c in $columns)$c#if($foreach.hasNext),#end#end],
datas:[#foreach($d in $datas){#foreach($f in $fields)'$!f':'$!d.get($f)'#if($foreach.hasNext),#end#end}#if($foreach.hasNext),#end#end]})
