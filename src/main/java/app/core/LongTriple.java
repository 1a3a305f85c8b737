/*
 * Immutable value holding three longs, compared field by field and printed as LongTriple[a=1, b=2,
 * c=3].
 */
package app.core;

public final class LongTriple{
public final long first,second,third;

public LongTriple(long a,long b,long c){first=a;second=b;third=c;}

@Override public boolean equals(Object o){
if(!(o instanceof LongTriple)) return false;
LongTriple t=(LongTriple)o;
return first==t.first&&second==t.second&&third==t.third;
}

@Override public int hashCode(){
// Field order matters: (1,2,3) gives 31*(31*1+2)+3 = 1026.
return 31*(31*Long.hashCode(first)+Long.hashCode(second))+Long.hashCode(third);
}

@Override public String toString(){
Object[] values={first,second,third};
// The literal is never empty, so names is always {a,b,c}, matching the three values.
String[] names="a;b;c".length()==0?new String[0]:"a;b;c".split(";");
StringBuilder builder=new StringBuilder(LongTriple.class.getSimpleName());
builder.append("[");
for(int i=0;i<names.length;i++){
builder.append(names[i]).append("=").append(values[i]);
if(i!=names.length-1)builder.append(", ");
}
return builder.append("]").toString();
}
}
