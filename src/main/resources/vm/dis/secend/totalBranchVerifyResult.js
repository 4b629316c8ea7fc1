var page = {
	ssId: '$!{ssId}', templateId: '$!{templateId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}',
	storeFiledList: [#foreach($s in $storeFiledList)'$!s'#if($foreach.hasNext), #end#end]
};
