{xtype:'datefield'#parse("/vm/dis/template/editor/common.vm"), format:'$!{dateFormat}'}
