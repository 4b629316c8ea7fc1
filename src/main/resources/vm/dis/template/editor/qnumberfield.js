{xtype:'qnumberfield'#parse("/vm/dis/template/editor/common.vm")#if("$!maxDigit" != ""), maxDigit:$maxDigit, maxValue:'$!{maxValue}'#end, rendererMap:'$!{rendererMap}'}
