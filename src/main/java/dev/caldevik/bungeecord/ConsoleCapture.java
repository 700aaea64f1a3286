package dev.caldevik.bungeecord;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Wraps a {@link CommandSender} so that messages sent to it are handed, without colour
 * codes, to an output sink instead of the wrapped sender. All other calls go to the
 * wrapped sender.
 */
final class ConsoleCapture implements InvocationHandler {

    private final CommandSender console;
    private final Consumer<String> output;

    private ConsoleCapture(CommandSender console, Consumer<String> output) {
        this.console = console;
        this.output = output;
    }

    static CommandSender wrap(CommandSender console, Consumer<String> output) {
        // The proxy implements only CommandSender, so it cannot be cast to the console's concrete
        // type.
        return (CommandSender) Proxy.newProxyInstance(
                CommandSender.class.getClassLoader(),
                new Class<?>[] { CommandSender.class },
                new ConsoleCapture(console, output));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();

        // Object methods are answered by the proxy itself.
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                // Identity semantics, so two wrappers of the same console are never equal.
                case "equals":   return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default:         return "ConsoleCapture[" + console + "]";
            }
        }

        // Only message calls that carry a recognised text argument are captured. Any other call,
        // including a message call without one, reaches the wrapped console.
        if ((name.equals("sendMessage") || name.equals("sendMessages")) && args != null && capture(args)) {
            return null;
        }

        try {
            return method.invoke(console, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees the console's original exception.
            throw e.getCause();
        }
    }

    /** Pass the first message argument to the output; the return says whether one was found. */
    private boolean capture(Object[] args) {
        // Only the first matching argument is used. Array arguments send each string line
        // separately, while a component array becomes one plain-text line.
        for (Object arg : args) {
            if (arg instanceof String) {
                output.accept(ChatColor.stripColor((String) arg));
                return true;
            }
            if (arg instanceof String[]) {
                for (String line : (String[]) arg) {
                    output.accept(ChatColor.stripColor(line));
                }
                return true;
            }
            if (arg instanceof BaseComponent) {
                output.accept(((BaseComponent) arg).toPlainText());
                return true;
            }
            if (arg instanceof BaseComponent[]) {
                output.accept(TextComponent.toPlainText((BaseComponent[]) arg));
                return true;
            }
        }
        return false;
    }
}
