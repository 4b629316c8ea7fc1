{ssId: '$!{ssId}', templateId: '$!{templateId}', exportWay: '$!{exportWay}'}
