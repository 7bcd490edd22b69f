/*
 * Resolves a value by key from a list of config rows, either as a row's own key or as a property
 * inside a row whose value is properties text. {{name}} placeholders in such a property are
 * expanded by resolving each name the same way, recursively. The two monitor writers use it to
 * read addresses, regions and timeouts.
 */
package kd.bos.mservice.center.config.monitor.impl;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.config.client.configcenter.ConfigDTO;

class MonitorDBUtil {

	/**
	 * Lookarounds keep the braces out of the match, and the lazy quantifier stops at the first
	 * closing pair, so "{{a}}:{{b}}" yields "a" and then "b".
	 */
	private static Pattern pattern = Pattern.compile("(?<=\\{\\{)(.+?)(?=\\}\\})");

	/**
	 * The first row whose key equals the key (case-insensitive) or whose value, parsed as
	 * properties text, holds it (case-sensitive) wins, so list order matters. On an exact key
	 * match the raw value is returned, otherwise the property. Values must be Strings.
	 */
	public static String getValue(List<ConfigDTO> allData,String key,String defaultValue) throws IOException {
		// The cheap contains check runs before the properties parse, so only rows that mention the
		// key as text are parsed.
		Optional<ConfigDTO> first = allData.stream().filter(dto -> dto.getKey().equalsIgnoreCase(key)||((String)dto.getValue()).contains(key)&&hasProperty((String)dto.getValue(),key)).findFirst();
		if(first.isPresent()){
			ConfigDTO dto = first.get();
			String value = (String)dto.getValue();
			if(dto.getKey().equalsIgnoreCase(key)){
				return value;
			}else {
				StringReader reader = new StringReader(value);
				Properties properties = new Properties();
				properties.load(reader);
				String property = properties.getProperty(key);
				if(property!=null){
					// Placeholders are expanded only for property matches; an exact key match is
					// returned untouched.
					if(property.contains("{{")){
						List<String> complexPropertys = getComplexProperty(property);
						if(complexPropertys.isEmpty()){
							return property;
						}else {
							//循环获取属性值并替换
							for (String p: complexPropertys){
								//递归
								String placeholderValue = getValue(allData, p, "");
								property = property.replace("{{" + p + "}}", placeholderValue);
							}
							return property;
						}
					}else {
						return property;
					}
				}
			}
		}
		return defaultValue;

	}

	/**
	 * Rethrows IOException unchecked, since it is called inside a stream lambda that cannot throw
	 * checked exceptions.
	 */
	private static boolean hasProperty(String value,String key){
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(value));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties.getProperty(key)!=null;
	}

	private static List<String> getComplexProperty(String property){
		Matcher matcher = pattern.matcher(property);
		List<String> list = new ArrayList<>(2);
		while (matcher.find()){
			String group = matcher.group();
			// Duplicates are dropped because a single replace already substitutes every occurrence
			// of that placeholder.
			if (!list.contains(group)){
				list.add(matcher.group());
			}
		}
		return list;
	}
}
