var page = {
	ssId: '$!{ssId}',
	listTemplateId: #if("$!listTemplateId" != "")$listTemplateId#{else}null#end,
	ruleType: #if("$!ruleType" != "")$ruleType#{else}null#end,
	verifyType: #if("$!verifyType" != "")$verifyType#{else}null#end,
	verifyTypeMap: #if("$!verifyTypeMap" != "")$verifyTypeMap#{else}null#end,
	warnVerifyType: #if("$!warnVerifyType" != "")$warnVerifyType#{else}null#end
};
