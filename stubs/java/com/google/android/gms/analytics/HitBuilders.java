/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), an analytics service that is not
 * rebuilt here: only the members the app calls. A sent hit is logged, nothing more.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	protected static class HitBuilder<T extends HitBuilder<T>>
	{
		private final Map<String, String> oMap = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public T set(String sKey, String sValue)
		{
			// A null value is skipped here, while the real HitBuilder still puts the key with a
			// null value.
			if (sValue != null)
				oMap.put(sKey, sValue);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setAll(Map<String, String> oParams)
		{
			if (oParams != null)
				oMap.putAll(oParams);
			return (T) this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(oMap);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder>
	{
		public EventBuilder()
		{
			set("&t", "event");
		}

		public EventBuilder setCategory(String sCategory)
		{
			return set("&ec", sCategory);
		}

		public EventBuilder setAction(String sAction)
		{
			return set("&ea", sAction);
		}

		public EventBuilder setLabel(String sLabel)
		{
			return set("&el", sLabel);
		}

		public EventBuilder setValue(long nValue)
		{
			return set("&ev", Long.toString(nValue));
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
	{
		public ScreenViewBuilder()
		{
			set("&t", "screenview");
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder>
	{
		public TransactionBuilder()
		{
			set("&t", "transaction");
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder>
	{
		public ItemBuilder()
		{
			set("&t", "item");
		}
	}
}
