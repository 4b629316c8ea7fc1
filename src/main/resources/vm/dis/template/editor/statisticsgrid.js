{xtype:'statisticsgrid'#parse("/vm/dis/template/editor/common.vm"), rel:'$!{rel}',
fields:[#foreach($f in $fields)'$!f'#if($foreach.hasNext),#end#end],
cols:[#foreach($c in $cols)$c#if($foreach.hasNext),#end#end],
datas:[#foreach($d in $datas){#foreach($f in $fields)'$!f':'$!d.get($f)'#if($foreach.hasNext),#end#end}#if($foreach.hasNext),#end#end]}
