#!/bin/sh
# Debian's Chromium for the Selenium cases, started as root without a desktop (CI, containers):
# no sandbox, shared memory in /tmp. The JVM's environment variable webdriver.chrome.bin names it.
exec chromium --no-sandbox --disable-dev-shm-usage "$@"
