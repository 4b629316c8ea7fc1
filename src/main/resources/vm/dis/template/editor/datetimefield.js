{xtype:'datetimefield'#parse("/vm/dis/template/editor/common.vm"), dateFormat:'$!{dateFormat}'}
