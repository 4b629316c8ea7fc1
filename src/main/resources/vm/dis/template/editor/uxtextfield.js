{xtype:'uxtextfield'#parse("/vm/dis/template/editor/common.vm")}
