package com.zaldarex.vie.comms.proxy.util;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.vie.comms.proxy.util.nls.GHMessages;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class ProxyRuleUtils {
	private static final Logger LOGGER = Logger.getLogger(ProxyRuleUtils.class.getName());

	/**
	 * Returns a String representation of a Condition. This will be a roughly BNF representation of the nested bunch of
	 * operations in the condition tree with appropriate brackets and it will use human understandable descriptions (via
	 * NLS) for the actual operands
	 *
	 * @param proxyType
	 * @param condition
	 * @return a String representation of a Condition
	 */
	public static String conditionToString(Proxy.ProxyType proxyType, Proxy.Condition condition) {
		// The default call treats the condition as top level, so the outermost AND/OR/NOT gets no
		// brackets.
		return conditionToString(proxyType, condition, true, false);
	}

	/**
	 * Returns a String representation of a Condition. This will be a roughly BNF representation of the nested bunch of
	 * operations in the condition tree with appropriate brackets and it will use human understandable descriptions (via
	 * NLS) for the actual operands
	 *
	 * @param proxyType
	 * @param condition
	 * @param topLevel
	 * @return a String representation of a Condition
	 */
	public static String conditionToString(Proxy.ProxyType proxyType, Proxy.Condition condition, boolean topLevel,
	                                       boolean simplifiedDisplay) {
		// A condition without a type gets the unknown text before any simplified substitution is
		// tried.
		if (!condition.hasType()) {
			return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownConditionType");
		}

		// Only the type of the outer condition was checked; the substituted condition is used from
		// here on.
		if (simplifiedDisplay && condition.hasSimplifiedDisplayCondition()) {
			condition = condition.getSimplifiedDisplayCondition();
		}

		switch (condition.getType()) {
		case NONE:
			return GHMessages.getInstance().getValue("ProxyRuleUtils_none");
		case URL:
			if (condition.hasStringCondition()) {
				if (Proxy.ProxyType.JDBC.equals(proxyType)) {
					// A top-level JDBC URL condition is shown as the bare URL string with no
					// message wrapper.
					if (topLevel) {
						return condition.getStringCondition();
					} else {
						return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_url"), condition.getStringCondition());
					}
				} else if (Proxy.ProxyType.HTTP.equals(proxyType)) {
					return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_path"), condition.getStringCondition());
				} else {
					return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_url"), condition.getStringCondition());
				}
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownUrl");
			}
		case URL_PREFIX:
			if (condition.hasStringCondition()) {
				if (Proxy.ProxyType.HTTP.equals(proxyType)) {
					return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_pathPrefix"), condition.getStringCondition());
				} else {
					return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_urlPrefix"), condition.getStringCondition());
				}
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownUrlPrefix");
			}
		case PORT:
			if (condition.hasIntCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_port"), String.valueOf(condition.getIntCondition()));
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownPort");
			}
		case HOST:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_host"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownHost");
			}
		case SOURCE_HOST:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_sourceHost"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownSourceHost");
			}
		case SERVER_NAME:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_server"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownServerName");
			}
		case PROGRAM_NAME:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_program"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownProgramName");
			}
		case TRANSACTION:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_transaction"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownTransactionName");
			}
		case SYSID:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_sysid"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownSysid");
			}
		case APPLID:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_applid"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownApplid");
			}
		case JOBNAME:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_jobname"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownJobname");
			}
		case CICS_TYPE:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_cicsType"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownCICSType");
			}
		case LOCATION:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_location"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownLocation");
			}
		case FILTER:
			if (condition.hasStringCondition()) {
				return MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_filter"), condition.getStringCondition());
			} else {
				return GHMessages.getInstance().getValue("ProxyRuleUtils_unknownFilter");
			}
		case AND:
			// Nested operators are bracketed, so AND inside OR renders like "(a or (b and c))",
			// while the top level has none.
			return useBrackets(binaryOperatorConditionToString(proxyType, condition, "ProxyRuleUtils_and", simplifiedDisplay), !topLevel);
		case OR:
			return useBrackets(binaryOperatorConditionToString(proxyType, condition, "ProxyRuleUtils_or", simplifiedDisplay), !topLevel);
		case NOT:
			String inverted;
			if (condition.hasFirstCondition()) {
				inverted = conditionToString(proxyType, condition.getFirstCondition(), false, simplifiedDisplay);
			} else {
				inverted = GHMessages.getInstance().getValue("ProxyRuleUtils_unknownCondition");
			}

			String string = MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_not"), inverted);
			return useBrackets(string, !topLevel);

		case HEADER:
			final String header;
			if (condition.hasHeaderName()) {
				header = condition.getHeaderName();
			} else {
				header = GHMessages.getInstance().getValue("ProxyRuleUtils_unknownHeader");
			}

			final String value;
			if (condition.hasStringCondition()) {
				value = condition.getStringCondition();
			} else {
				value = GHMessages.getInstance().getValue("ProxyRuleUtils_unknownValue");
			}

			string = MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_header"), header, value);
			return useBrackets(string, !topLevel);
		case CONNECTION_PROPERTY:
			final String property;
			if (condition.hasPropertyName()) {
				property = condition.getPropertyName();
			} else {
				property = GHMessages.getInstance().getValue("ProxyRuleUtils_unknown");
			}

			final String actualValue;
			if (condition.hasStringCondition()) {
				actualValue = condition.getStringCondition();
			} else {
				actualValue = GHMessages.getInstance().getValue("ProxyRuleUtils_unknownValue");
			}

			string = MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_field"), property, actualValue);
			return useBrackets(string, !topLevel);

		case METHOD:
			// No has-check is made here; the string getter's value for an unset field is formatted
			// as it is.
			final String methodValue = condition.getStringCondition();

			string = MessageFormat.format(GHMessages.getInstance().getValue("ProxyRuleUtils_method"), methodValue);
			// The METHOD text is never bracketed, unlike HEADER and CONNECTION_PROPERTY.
			return string;

		default:
			LOGGER.warning("Using default case (calling toString()) for converting proxy rule condition <" + condition + "> for serialisation");
		}

		// Unhandled types reach here after the warning and are shown through toString(), bracketed
		// when nested.
		return useBrackets(condition.toString(), !topLevel);
	}

	/**
	 * Handles AND/OR operator conditions, dealing appropriately with any unknown sub conditions
	 *
	 * @param proxyType
	 * @param condition
	 * @param format    the NLS format which will combine the sub conditions
	 * @return the operator condition as a string
	 */
	private static String binaryOperatorConditionToString(Proxy.ProxyType proxyType, Proxy.Condition condition, String format, boolean simplifiedDisplay) {
		final String left;
		if (condition.hasFirstCondition()) {
			final Proxy.Condition firstCondition = condition.getFirstCondition();
			// A child with the same operator is expanded in place without brackets, so
			// AND(AND(a,b),c) renders as "a and b and c".
			if (condition.getType() == firstCondition.getType()) {
				// Deal with the nested AND / OR conditions as a flattened list
				left = binaryOperatorConditionToString(proxyType, firstCondition, format, simplifiedDisplay);
			} else {
				left = conditionToString(proxyType, firstCondition, false, simplifiedDisplay);
			}
		} else {
			left = GHMessages.getInstance().getValue("ProxyRuleUtils_unknownCondition");
		}

		final String right;
		if (condition.hasSecondCondition()) {
			final Proxy.Condition secondCondition = condition.getSecondCondition();
			if (condition.getType() == secondCondition.getType()) {
				// Deal with the nested AND / OR conditions as a flattened list
				right = binaryOperatorConditionToString(proxyType, secondCondition, format, simplifiedDisplay);
			} else {
				right = conditionToString(proxyType, secondCondition, false, simplifiedDisplay);
			}
		} else {
			// This key differs in case from the left-hand "ProxyRuleUtils_unknownCondition" key;
			// the message lookup uses the key as written.
			right = GHMessages.getInstance().getValue("ProxyRuleUtils_unKnownCondition");
		}
		return MessageFormat.format(GHMessages.getInstance().getValue(format), left, right);
	}

	public static String getProxyTypeDisplayName(Proxy.ProxyType type) {
		if (type == null) {
			return null;
		}

		switch (type) {
		case CTG:
			// CTG is shown as "CICS" and HTTP as "HTTP(S)"; other types use their enum toString.
			return "CICS";
		case HTTP:
			return "HTTP(S)";
		default:
			return type.toString();
		}
	}

	/**
	 * Utility for adorning the expression string with brackets. This is to enable the set of conditions to be specified
	 * as in a BNF style.
	 *
	 * @param string     the string to adorn
	 * @param useBrackets whether to enclose the string in brackets
	 * @return the string with brackets decoration, if specified
	 */
	private static String useBrackets(String string, boolean useBrackets) {
		if (useBrackets) {
			string = "(" + string + ")";
		}
		return string;
	}
}
