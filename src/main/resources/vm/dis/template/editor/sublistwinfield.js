{xtype:'sublistwinfield'#parse("/vm/dis/template/editor/common.vm"), instId:'$!{instId}',
refreshBtn:#if($refreshBtn)true#{else}false#end, addBtn:#if($addBtn)true#{else}false#end, updateBtn:#if($updateBtn)true#{else}false#end, deleteBtn:#if($deleteBtn)true#{else}false#end, viewBtn:#if($viewBtn)true#{else}false#end}
