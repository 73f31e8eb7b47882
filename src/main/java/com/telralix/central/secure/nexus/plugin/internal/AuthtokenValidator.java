/*
 * Validates a capability property holding an authtoken. A missing value passes, and a present
 * value passes only if Shiro's Hex codec can decode it. A failed decode is logged and returned as
 * a field error under the same key, using localized messages that also back the explain methods.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.shiro.codec.Hex;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * {@link Validator} for authtoken values.
 */
public class AuthtokenValidator
    extends ComponentSupport
    implements Validator
{
  private static final Messages messages = I18N.create(Messages.class);

  private final String key;

  public AuthtokenValidator(final String key) {
    this.key = Preconditions.checkNotNull(key);
  }

  public ValidationResult validate(final Map<String, String> properties) {
    // An absent key, or one mapped to null, is accepted without further checks.
    String value = properties.get(key);
    if (value == null) {
      return ValidationResult.VALID;
    }
    else {
      // TODO: Could validate length as well
      try {
        // Only whether decoding succeeds matters, and the bytes are discarded; input with an odd
        // number of characters or non-hex letters fails.
        Hex.decode(value);
      }
      catch (Exception e) {
        // The exception is passed as a trailing argument only at debug level, so the stack trace
        // is logged just then.
        log.warn("Invalid authtoken: {} ({}/{})", value, e.getClass().getName(), e.getMessage(),
            log.isDebugEnabled() ? e : null);
        return new DefaultValidationResult().add(key, messages.invalid());
      }
    }
    return ValidationResult.VALID;
  }

  public String explainValid() {
    return messages.valid();
  }

  public String explainInvalid() {
    return messages.invalid();
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Valid Authtoken")
    String valid();

    @DefaultMessage("Invalid Authtoken")
    String invalid();
  }
}
