{xtype:'textarea'#parse("/vm/dis/template/editor/common.vm")}
