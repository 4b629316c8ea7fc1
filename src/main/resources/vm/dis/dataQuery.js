var page = {
	ssId: '$!{ssId}', isShowBf: '$!{isShowBf}',
	logShowed: #if($logShowed)true#{else}false#end, fileShowed: #if($fileShowed)true#{else}false#end,
	tmplateIdAndNames: #jsList($tmplateIdAndNames),
	byteverify: #if("$!byteverify" != "")$byteverify#{else}null#end
};
