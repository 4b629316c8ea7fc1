{text: '$!{text}', url: '$!{url}', paging: '$!{paging}', autoLoad: #if($autoLoad)true#{else}false#end, hidden: #if($hidden)true#{else}false#end,
count: #if("$!count" != "")$count#{else}0#end,
fields: [#foreach($s in $fields)'$!s'#if($foreach.hasNext), #end#end],
params: #jsMap($params),
columns: [#foreach($c in $columns){text: '$!c.text'#if("$!c.dataIndex" != ""), dataIndex: '$c.dataIndex'#end#if("$!c.flex" != ""), flex: $c.flex#end#if("$!c.align" != ""), align: '$c.align'#end#if("$!c.xtype" != ""), xtype: '$c.xtype'#end#if("$!c.iconCls" != ""), iconCls: '$c.iconCls'#end#if("$!c.handler" != ""),
	handler: $c.handler#end}#if($foreach.hasNext),
	#end#end],
result: {total: #if("$!result.total" != "")$result.total#{else}0#end, datas: [#foreach($d in $result.datas){ttId: '$!d.ttId', ttName: '$!d.ttName', templateName: '$!d.templateName', instName: '$!d.instName', dataDate: '$!d.dataDate', status: '$!d.status', reportId: '$!d.reportId', ssId: '$!d.ssId', stepId: '$!d.stepId', flowId: '$!d.flowId', stepInstId: '$!d.stepInstId', bfTableName: '$!d.bfTableName', instId: '$!d.instId', verifyStatus: '$!d.verifyStatus'}#if($foreach.hasNext),
	#end#end]}}
