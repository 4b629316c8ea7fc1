{xtype:'gridwinfield'#parse("/vm/dis/template/editor/common.vm"), val:'$!{val}', sqlId:'$!{sqlId}', dxConfig:'$!{dxConfig}',
fields:[#foreach($f in $fields)'$!f'#if($foreach.hasNext),#end#end],
backFields:[#foreach($f in $backFields)'$!f'#if($foreach.hasNext),#end#end],
columns:[#foreach($c in $columns)$c#if($foreach.hasNext),#end#end],
comboxdata:[#foreach($c in $comboxdata)$c#if($foreach.hasNext),#end#end]}
