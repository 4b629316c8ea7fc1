{xtype:'datefield'#parse("/vm/dis/template/editor/common.vm"), dateFormat:'$!{dateFormat}'}
