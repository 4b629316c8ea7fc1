{bytelen: #if("$!bytelen" != "")$bytelen#{else}null#end, byteLength: function (s) {
	var n = 0;
	s = (s == null) ? '' : String(s);
	for (var i = 0; i < s.length; i++) {
		n += s.charCodeAt(i) > 127 ? this.bytelen : 1;
	}
	return n;
}}
