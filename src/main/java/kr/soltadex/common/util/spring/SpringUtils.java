/*
 * Gives static access to beans through an ApplicationContext held in a volatile field, set either
 * by a direct call or by the nested ContextHolder component at container start. Any lookup before
 * it is set throws IllegalStateException. Name lookups return null for unknown names, and type
 * lookups return null when no bean matches.
 */
package kr.soltadex.common.util.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态获取 Spring 容器中的 bean。上下文由 main() 设置，也由组件 {@link ContextHolder} 在容器启动时设置
 * （测试不走 main()）。
 */
public class SpringUtils {

    /**
     * Marked volatile so a context set on the startup thread is visible to other threads without
     * locking. A later set replaces it.
     */
    private static volatile ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * 按名称取 bean，没有该 bean 时返回 null
     */
    public static Object getBean(String name) {
        ApplicationContext context = getContext();
        // containsBean is checked first so that a missing name yields null instead of
        // NoSuchBeanDefinitionException.
        if (!context.containsBean(name)) {
            return null;
        }
        return context.getBean(name);
    }

    /**
     * 按类型取 bean，没有该类型的 bean 时返回 null；有多个时抛 NoUniqueBeanDefinitionException
     */
    public static <T> T getBean(Class<T> clazz) {
        try {
            return getContext().getBean(clazz);
        } catch (NoUniqueBeanDefinitionException e) {
            throw e;
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    private static ApplicationContext getContext() {
        ApplicationContext context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("Spring上下文未初始化");
        }
        return context;
    }

    /**
     * 容器启动时把上下文交给 SpringUtils（静态的 setApplicationContext 与 ApplicationContextAware 的实例方法同名，
     * 所以由这个组件实现该接口）
     */
    @Component
    public static class ContextHolder implements ApplicationContextAware {
        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            SpringUtils.setApplicationContext(context);
        }
    }
}
