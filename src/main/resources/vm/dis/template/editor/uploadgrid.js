{xtype:'uploadgrid'#parse("/vm/dis/template/editor/common.vm"), operator:'$!{operator}',
addBtn:#if($addBtn)true#{else}false#end, deleteBtn:#if($deleteBtn)true#{else}false#end}
