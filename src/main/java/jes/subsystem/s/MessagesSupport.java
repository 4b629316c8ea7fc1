package jes.subsystem.s;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * 国际化消息：从 classpath 上的 jes/subsystem/messages*.properties 按 code 取文本，
 * 没有该 code 时返回 defaultMessage；locale 为 null 时用系统默认语言。
 */
public class MessagesSupport {
	private static final ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();

	static {
		messageSource.setBasename("jes/subsystem/messages");
		messageSource.setDefaultEncoding("UTF-8");
	}

	public static String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
		return messageSource.getMessage(code, args, defaultMessage, locale == null ? Locale.getDefault() : locale);
	}
}
