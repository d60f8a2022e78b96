/*
 * Boots a Spring context that wires the trading client and position calculator as beans, then
 * hands the context's own frame bean to the GUI on the Swing event thread.
 */
package com.welritia;

import com.welritia.autotrader.api.AutoTrader;
import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.GUI;
import com.welritia.tools.trading.IPositionStateCalculator;
import com.welritia.tools.trading.PositionStateCalculator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class Application extends JFrame {

    private static final long serialVersionUID = 1L;

    @Bean
    public IAutoTrader autotrader(PropertiesCache props, @Value("${services.at-service.url}") String serviceUrl) {
        return AutoTrader.createInstance(props.getApiKey(), serviceUrl);
    }

    @Bean
    public IPositionStateCalculator positionStateCalculator() {
        return new PositionStateCalculator();
    }

    public static void main(String[] args) {
        // headless(false) is needed so Swing windows can be created, and run returns only once
        // every bean is ready.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class).headless(false)
                .run(args);
        // Bean lookup and GUI setup run on the event dispatch thread, where Swing components must
        // be built.
        SwingUtilities.invokeLater(() -> {
            Application app = context.getBean(Application.class);
            GUI gui = context.getBean(GUI.class);
            gui.init(app);
        });
    }
}
