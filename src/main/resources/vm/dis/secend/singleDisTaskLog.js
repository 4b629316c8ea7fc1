var page = {f: '$!{f}', ssId: '$!{ssId}', instId: '$!{instId}', keys: '$!{keys}', templateId: '$!{templateId}', dataDate: '$!{dataDate}'};
