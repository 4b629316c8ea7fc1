#parse("/vm/dis/dataQuery.js")
