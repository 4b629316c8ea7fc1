var page = {
	ssId: '$!{ssId}', isShowBf: '$!{isShowBf}',
	logShowed: #if($logShowed)true#{else}false#end, fileShowed: #if($fileShowed)true#{else}false#end,
	tmplateIdAndNames: [#foreach($r in $tmplateIdAndNames){#foreach($e in $r.entrySet())'$!e.key': '$!e.value'#if($foreach.hasNext), #end#end}#if($foreach.hasNext),
	#end#end],
	byteverify: #if("$!byteverify" != "")$byteverify#{else}null#end
};
