#!/bin/sh
# Starts the DAQ proxy: startProxy.sh PROXY [ARGS...] runs PROXY with ARGS. Standard input and
# output stay with the run control panel; standard error, which nobody reads, is appended to
# $FEB_PROXY_LOG (default feb-proxy.log) so that a full pipe cannot stall the proxy.
exec "$@" 2>>"${FEB_PROXY_LOG:-feb-proxy.log}"
