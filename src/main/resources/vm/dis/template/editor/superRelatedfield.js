{xtype:'superRelatedfield'#parse("/vm/dis/template/editor/common.vm"), relatedId:'$!{relatedId}'}
