var page = {
	ssId: '$!{ssId}', TEMPLATE_ID: '$!{TEMPLATE_ID}', TEMPLATE_NAME: '$!{TEMPLATE_NAME}', isShowBf: '$!{isShowBf}',
	logShowed: #if($logShowed)true#{else}false#end, fileShowed: #if($fileShowed)true#{else}false#end,
	tmplateIdAndNames: #jsList($tmplateIdAndNames),
	byteverify: #if("$!byteverify" != "")$byteverify#{else}null#end
};
