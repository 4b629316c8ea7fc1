var page = {url: 'getDisTaskLogData.ajax?f=*.DIS0201'};
