{xtype:'formsublist'#parse("/vm/dis/template/editor/common.vm"), pkFilter:'$!{pkFilter}', tasknumber:'$!{tasknumber}', accountno:'$!{accountno}', instId:'$!{instId}',
refreshBtn:#if($refreshBtn)true#{else}false#end, addBtn:#if($addBtn)true#{else}false#end, updateBtn:#if($updateBtn)true#{else}false#end, deleteBtn:#if($deleteBtn)true#{else}false#end, viewBtn:#if($viewBtn)true#{else}false#end, noDIS:#if($noDIS)true#{else}false#end,
sublist:{slTemplateId:'$!sublist.slTemplateId', buskey:'$!sublist.buskey',
fields:[#foreach($f in $sublist.fields)'$!f'#if($foreach.hasNext),#end#end],
dataIndexList:[#foreach($c in $sublist.dataIndexList)$c#if($foreach.hasNext),#end#end]}}
