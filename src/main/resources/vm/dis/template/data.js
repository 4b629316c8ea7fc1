{dataIndex:'$!{dataIndex}', text:'$!{text}', ZSZD:'$!{ZSZD}', align:'$!{align}'}
