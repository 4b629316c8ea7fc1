var page = {url: 'getSingleDisTaskLogData.ajax?f=*.DIS0201', f: '$!{f}', ssId: '$!{ssId}', instId: '$!{instId}', keys: '$!{keys}', templateId: '$!{templateId}', dataDate: '$!{dataDate}'};
