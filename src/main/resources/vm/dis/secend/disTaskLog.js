var page = {};
