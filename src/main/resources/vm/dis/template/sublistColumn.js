{dataIndex:'$!{dataIndex}', text:'$!{text}', align:'$!{align}', ssId:'$!{ssId}', templateId:'$!{templateId}'#if("$!rendererScript" != ""), rendererScript:$rendererScript#end}
