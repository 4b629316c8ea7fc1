{ssId: '$!{ssId}', stepId: '$!{stepId}'}
