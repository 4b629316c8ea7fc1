{xtype:'regionpicker'#parse("/vm/dis/template/editor/common.vm"), defaultValue:'$!{defaultValue}',
regionMap:{#foreach($e in $regionMap.entrySet())'$!e.key':{key:'$!e.value.key', value:'$!e.value.value'}#if($foreach.hasNext),#end#end}}
