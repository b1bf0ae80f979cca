package dev.selvanix.run;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The process platform: Camunda's engine, REST API and web applications with the platform's
 * plugins, REST resources and filters joined to them.
 */
@SpringBootApplication
public class SelvanixApplication {

  public static void main(String[] args) {
    SpringApplication.run(SelvanixApplication.class, args);
  }
}
