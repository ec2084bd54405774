"""Python extension wrapper (pew): runs the functions of Python extensions for the studio's Python extension loader.

Subpackages: ``wrapper`` (function chain from args.json), ``io`` (inputs, outputs, conversions, cache, data
exchange), ``utils`` (logging, errors); WebSocket mode only: ``websocket`` (server) and ``dto`` (messages).
"""
