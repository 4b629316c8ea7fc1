/*
 * Supplies MVEL with a variable resolver factory backed by an empty HashMap. When a name is
 * unknown, it does not fail: it creates and caches a resolver that holds a settable value,
 * starting as null. The names ${bank} and ${user} are also reported as resolvable. Engine.express
 * without a variable map runs against a fresh instance, so such names evaluate to null unless an
 * expression assigns them.
 */
package jes.dis.mvel.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.mvel2.UnresolveablePropertyException;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.impl.CachingMapVariableResolverFactory;

/**
 * 对${bank}和${user}变量做特殊处理，使其可解析
 *
 */
public class Dis2VariableResolverFactory extends CachingMapVariableResolverFactory {

	private static final long serialVersionUID = -7294977816031502766L;
	private static final Set<String> DIS2_VARIABLE = new HashSet<String>();
	static {
		DIS2_VARIABLE.add("${bank}");
		DIS2_VARIABLE.add("${user}");
	}

	@Override
	public boolean isResolveable(String s) {
		return super.isResolveable(s) || DIS2_VARIABLE.contains(s);
	}

	@Override
	public VariableResolver getVariableResolver(final String name) {
		VariableResolver existing;
		try {
			// When the parent factory throws UnresolveablePropertyException, a placeholder
			// resolver is built whose value changes only through setValue.
			existing = super.getVariableResolver(name);
		} catch (UnresolveablePropertyException e) {
			existing = new VariableResolver() {

				private static final long serialVersionUID = 5742866261861666855L;
				private Object value;

				@Override
				public int getFlags() {
					return 0;
				}

				@Override
				public String getName() {
					return name;
				}

				@Override
				@SuppressWarnings("rawtypes")
				public Class getType() {
					return null;
				}

				@Override
				public Object getValue() {
					Object value = this.value;
					if (null != this.value) {
						return this.value;
					}
					return value;
				}

				@Override
				@SuppressWarnings("rawtypes")
				public void setStaticType(Class type) {

				}

				@Override
				public void setValue(Object value) {
					this.value = value;
				}
			};
			// Registering the placeholder lets later lookups of the same name on this factory
			// reuse it, so a value assigned once is read back.
			addResolver(name, existing);
		}
		return existing;
	}

	public Dis2VariableResolverFactory() {
		super(new HashMap<String, Object>());
	}
}
