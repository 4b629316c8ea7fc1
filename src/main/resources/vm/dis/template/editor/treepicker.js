{xtype:'treepicker'#parse("/vm/dis/template/editor/common.vm"),
nodes:#if("$!nodes" != "")$nodes#{else}null#end}
