#parse("/vm/dis/dataWriteSub.js")
