{ssId: '$!{ssId}', templateId: '$!{templateId}', bankId: '$!{bankId}', dataDate: '$!{dataDate}'}
