{xtype:'textfield'#parse("/vm/dis/template/editor/common.vm"), config:'$!{config}'}
