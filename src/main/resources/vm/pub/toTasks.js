var page = {
	ssId: '$!{ssId}', userId: '$!{userId}', instId: '$!{instId}', instName: '$!{instName}',
	conditionMap: #jsMap($conditionMap)
};
